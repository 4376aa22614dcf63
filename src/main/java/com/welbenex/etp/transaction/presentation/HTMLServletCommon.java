/*
 * Resolves the user id for an HTML request from the request's principal, falling back to the
 * remote user. A principal-authenticated user who is granted execute rights on a configured
 * program can be replaced by the value of a configured request header. Settings come from one
 * HTMLServletEnvironment held per servlet instance, built on the first call and refreshed with
 * each later request.
 */
package com.welbenex.etp.transaction.presentation;

import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.etp.transaction.security.SecurityJAAS;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.Principal;

public abstract class HTMLServletCommon extends ServletCommon {
	
	private HTMLServletEnvironment servletEnvironmentDefault = null; 
	
	protected String getUserId(
			HttpServletRequest request,
			HttpServletResponse response) {

		if (servletEnvironmentDefault == null) { 
			servletEnvironmentDefault = new HTMLServletEnvironment(this.servletConfig, request, response);
		}
		else {
			servletEnvironmentDefault.update(request, response);
		}

		String stToResolve = (String)servletEnvironmentDefault.get("rac.overrideprogram");
		String stHeaderName = (String)servletEnvironmentDefault.get("rac.overrideheader");

		String sUserId = null;
		Principal userPrin = request.getUserPrincipal();
		if (userPrin != null) {
			sUserId = userPrin.getName();
		}
		// A user known only through getRemoteUser never reaches the override branch.
		if (sUserId == null) {
			sUserId = request.getRemoteUser();
		}
		else {
			if (stToResolve != null && stHeaderName != null) {
				String check = request.getHeader(stHeaderName);
				if (check != null && SecurityJAAS.OurRAC != null) { // override			
					if (SecurityJAAS.OurRAC.Authorize(sUserId, null, 4, stToResolve, "execute")) {
						sUserId = check;
						SecurityJAAS.OurRAC.AuthorizeOverideUser(sUserId); 							
						if (LogSetup.IS_LOGGING) LogSetup.LOGGER.info("Override user as " + sUserId);
					}
				}
			}
		}
		return sUserId;
	}	

}
