package com.selmelia.phone_verification_login;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Pigeon messages of the phone one-click login. A call arrives as [argument], a message class as a
 * map of its fields; the reply is [result], or [code, message, details] for an error.
 */
public class Messages {

  public static class InitMessage {
    public String appId;
    public String appKey;
  }

  public static class ConfigMessage {
    public String privacyUrl;
    public Long primaryColor;
  }

  public static class GetCompleteNumberMessage {
    public String token;
  }

  public interface Result<T> {
    void success(T result);

    void error(Throwable error);
  }

  public interface PhoneVerificationLoginApi {
    void init(InitMessage msg);

    void updateConfig(ConfigMessage msg);

    void getCompleteNumber(Result<GetCompleteNumberMessage> result);

    void closeLoginWindow();

    /** Sets one handler a method on binaryMessenger, or clears them when api is null. */
    static void setup(BinaryMessenger binaryMessenger, PhoneVerificationLoginApi api) {
      for (String method : new String[] {"init", "updateConfig", "getCompleteNumber", "closeLoginWindow"}) {
        BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
            binaryMessenger, "dev.flutter.pigeon.PhoneVerificationLoginApi." + method, new StandardMessageCodec());
        channel.setMessageHandler(api == null ? null : (message, reply) -> {
          try {
            Map<?, ?> arg = message == null ? null : (Map<?, ?>) ((List<?>) message).get(0);
            switch (method) {
              case "init":
                InitMessage init = new InitMessage();
                init.appId = (String) arg.get("appId");
                init.appKey = (String) arg.get("appKey");
                api.init(init);
                break;
              case "updateConfig":
                ConfigMessage config = new ConfigMessage();
                config.privacyUrl = (String) arg.get("privacyUrl");
                Object color = arg.get("primaryColor");
                config.primaryColor = color == null ? null : ((Number) color).longValue();
                api.updateConfig(config);
                break;
              case "getCompleteNumber":
                api.getCompleteNumber(new Result<GetCompleteNumberMessage>() {
                  public void success(GetCompleteNumberMessage result) {
                    reply.reply(Collections.singletonList(Collections.singletonMap("token", result.token)));
                  }

                  public void error(Throwable error) {
                    reply.reply(wrapError(error));
                  }
                });
                return;
              default:
                api.closeLoginWindow();
            }
            reply.reply(Collections.singletonList(null));
          } catch (Exception exception) {
            reply.reply(wrapError(exception));
          }
        });
      }
    }
  }

  static List<Object> wrapError(Throwable exception) {
    return Arrays.asList(exception.getClass().getSimpleName(), exception.getMessage(), null);
  }
}
