/*
 * Declares what the security commands ask of the external security manager. The boolean methods
 * give yes or no answers on a user's access to a named entity of a security class, or on
 * membership of a group. Password, query and rebuild operations return their detail as a
 * SecurityCommandResponse.
 */
package com.welbenex.etp.transaction.security;

/**
 * The external security manager as the EXEC CICS security commands see it.
 */
public interface SecurityInterface
{
    boolean authenticate(String userId, char[] password);

    boolean canAlter(String userId, String securityClass, String entityName);

    boolean canControl(String userId, String securityClass, String entityName);

    boolean canRead(String userId, String securityClass, String entityName);

    boolean canUpdate(String userId, String securityClass, String entityName);

    boolean isMemberOfGroup(String userId, String group);

    SecurityCommandResponse changePassword(String userId, char[] currentPassword, char[] newPassword);

    SecurityCommandResponse verifyPassword(String userId, char[] password);

    SecurityCommandResponse querySecurity(String resId, String resType, int logmessage);

    /**
     * Differs from the other overload by taking a resource class and one int that carries either
     * the resource id length or the access rights.
     */
    SecurityCommandResponse querySecurity(String resId, String resClass, int resIDLengthOrAccessRights, int logmessage);

    SecurityCommandResponse performSecurityRebuild();

    byte[] getACEE();
}
