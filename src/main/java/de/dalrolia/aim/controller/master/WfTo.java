/*
 * Supplies, on each get call, the name that Tsim2Sentinel.getWfToName returns.
 */
package de.dalrolia.aim.controller.master;

import de.dalrolia.aim.controller.master.account.Tsim2Sentinel;

class WfTo extends FunctionPointer {


    public WfTo() {
    }

    @Override
    public String get() {
        return Tsim2Sentinel.getWfToName();
    }
}
