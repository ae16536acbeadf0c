// Stand-in of the printer SDK: the properties of a user given to the device's AAA service.
package com.ricoh.auth;

import java.util.HashMap;

public class User extends HashMap<String, String> {
}
