// Stand-in of the printer SDK: the credentials of a user given to the device's AAA service.
package com.ricoh.auth;

import java.util.HashMap;

public class Credential extends HashMap<String, String> {
}
