// Stand-in for the Intertrust Wasabi DRM runtime: not the real library; only what
// com.ralverio.video.drm.MarlinDrm calls. Licences come from service tokens; a stand-in token
// names, one per line, the content ids it licenses.
package com.intertrust.wasabi;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {
  public static final int ERROR_NO_LICENSE = -100005;

  private static final Set<String> licensedContentIds = ConcurrentHashMap.newKeySet();

  public static void processServiceToken(String token) {
    for (String contentId : token.split("\\s+")) {
      if (!contentId.isEmpty()) {
        licensedContentIds.add(contentId);
      }
    }
  }

  public static void checkLicense(String contentId) throws ErrorCodeException {
    if (contentId == null || !licensedContentIds.contains(contentId)) {
      throw new ErrorCodeException(ERROR_NO_LICENSE, "No licence for " + contentId);
    }
  }
}
