package com.welbenex.ecc;

import java.util.List;
import java.util.Properties;

/**
 The RAC security interface: sign-on, groups, resource authorization and user attributes from an external
 security provider.
 Created by {@link RACFactory#getRAC(String, String)}.
 */
public interface IRAC {
    /**
     Set up (or refresh) the provider from the <code>rac.*</code> settings.

     @param config Properties to set-up with
     @return <code>false</code> if the provider could not be established
     */
    boolean Setup(Properties config);

    /**
     Tear down the provider.
     */
    void TearDown();

    /**
     @return <code>true</code> if the provider is established
     */
    boolean IsRACon();

    /**
     @param user User id
     @return List of groups of the user
     */
    List<String> GetGroupsForUser(String user);

    /**
     @param user     ID of the user
     @param password Password of the user
     @return List of roles, empty if no roles, or <code>null</code> if not authenticated
     */
    List<String> Authenticate(String user, String password);

    /**
     @param user     User ID
     @param roles    Roles granted to this user, can be <code>null</code>
     @param type     Resource type: 0 file, 1 job class, 2 sysout class, 3 transaction, 4 program
     @param resource Name of the resource
     @param access   Access right asked for (read, update, control, alter, all, execute, submit, view)
     @return <code>true</code> if the user is authorized for access
     */
    boolean Authorize(String user, List<String> roles, int type, String resource, String access);

    /**
     @param key  Name of the attribute value to retrieve
     @param user User ID
     @return Value of the attribute
     */
    String Attribute(String key, String user);

    /**
     Told when a request is taken over by another user (the override header of the web application).
     A provider that keeps no state per signed-on user has nothing to do.

     @param user User ID that requests now run as
     */
    default void AuthorizeOverideUser(String user) {
    }
}
