/*
 * Combines reason codes into one static bit word; flushReason queues it and drainReasons returns
 * and empties the queue.
 */
package com.ixnoria.core.model;

import java.util.ArrayList;

public class ReasonTracker {
	private static int reasonBits = 0;

	private static ArrayList reasons = new ArrayList();

	private static final String TAG = ReasonTracker.class.getName();

	public static void addReason(int reasonType, int sender, int reason) {
		int trans = 0;
		switch (reasonType) {
		case 10:
			trans = 2;
			break;
		case 15:
			trans = 8;
			break;
		case 20:
			trans = 4;
			break;
		case 25:
			trans = 16;
			break;
		case 30:
			trans = 1;
			break;
		}
		// For example, type 20, sender 1 and reason 3 add 0x4403; an unlisted type adds no type
		// bits.
		reasonBits |= sender << 14 | trans << 8 | reason;
	}

	public static void flushReason() {
		reasons.add(new Integer(reasonBits));

		reasonBits = 0;
	}

	public static ArrayList drainReasons() {
		ArrayList list = (ArrayList) reasons.clone();
		reasons.clear();
		reasons = new ArrayList();
		return list;
	}
}
