/*
 * Stateless function pointer whose get returns Tsim2Sentinel.getBoToName on every call.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.master.account.Tsim2Sentinel;

class BoTo extends FunctionPointer {
	public BoTo() {
	}

	@Override
	public String get() {
		return Tsim2Sentinel.getBoToName();
	}
}
