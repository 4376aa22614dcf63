package com.welbenex.api.services;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

/**
 * Which console URLs a user may use.
 */
public interface SecurityService {
  /** @return the url-patterns of the roles of the user's groups */
  List<String> getUrlPatternsForUser(HttpHeaders httpheaders, String userName);

  /** @return the url-patterns allowed when security is off */
  List<String> getUrlPatternsForDefault();

  /** @return the remote user of the request, else the user of its Basic authorization header, else null */
  String getUserNameFromRequest(HttpHeaders httpheaders, HttpServletRequest request);
}
