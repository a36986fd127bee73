// Stand-in for the Rave sign-in service, which is not part of this build: it signs in as a guest
// with no server and gives a new random user id of 32 hex digits.
package rave;

import java.util.UUID;

public class RaveGuestSignIn
{
	public static String signIn()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}
}
