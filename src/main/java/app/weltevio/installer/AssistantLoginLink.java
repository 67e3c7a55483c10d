package app.weltevio.installer;

import java.io.IOException;
import java.net.URI;

/** Validates an installer QQ login link and returns its 43-character key. */
final class AssistantLoginLink {
  static String parse(String rawLink, String fallbackKey) throws IOException {
    try {
      URI link = new URI(rawLink == null ? "" : rawLink);
      if (!"weltevio-installer".equals(link.getScheme())
          || !"qq-login".equals(link.getHost())
          || link.getUserInfo() != null
          || link.getPort() != -1
          || link.getRawQuery() != null
          || (!link.getPath().isEmpty() && !"/".equals(link.getPath()))) {
        throw new IOException();
      }
      String fragmentKey = link.getRawFragment();
      // A non-empty fallbackKey takes precedence over the fragment. A fragment that is present
      // must then match it exactly, or the link is rejected.
      String key = fallbackKey == null || fallbackKey.isEmpty() ? fragmentKey : fallbackKey;
      if (fragmentKey != null && !fragmentKey.isEmpty() && !fragmentKey.equals(key)) {
        throw new IOException();
      }
      if (key == null || !key.matches("[A-Za-z0-9_-]{43}")) throw new IOException();
      return key;
    } catch (Exception e) {
      throw new IOException("登录链接不完整，请回到 QQ 重新点击「趴登录」链接。");
    }
  }

  private AssistantLoginLink() {
  }
}
