/*
 * Stand-in for the PartyTrack tracking SDK, a service that is not part of this project. It sends
 * nothing: each tracked purchase is kept in tracked, as "product,price,currency,quantity".
 */
package it.partytrack.sdk;

import java.util.ArrayList;
import java.util.List;

public class PartyTrackSdk {
	public static final List<String> tracked = new ArrayList<String>();

	public static void trackPurchase(String product, int price, String currency, int quantity) {
		tracked.add(product + "," + price + "," + currency + "," + quantity);
	}
}
