/*
 * Reply to accepting a code registration, holding the ERROR code.
 */
package com.dranodor.core.network.commands;

import android.content.Context;

import com.dranodor.core.R;

public class RegisterByCodeAcceptResponse extends CtMessage{
	private static final long serialVersionUID = -7338605004402750760L;
	public int ERROR;

    /**
     * Maps the ec argument passed in, not the ERROR field, so callers must pass that field
     * themselves. Codes 0, 1 and 3 have resources, and 2 or any other code gives
     * reg_confirm_by_code_ec_xx with no number.
     */
    public String getStatus(Context context, int ec) {
        String status;
        switch (ec) {
            case 0:
                status = context.getString(R.string.reg_confirm_by_code_ec_00);
                break;
            case 1:
                status = context.getString(R.string.reg_confirm_by_code_ec_01);
                break;
            case 3:
                status = context.getString(R.string.reg_confirm_by_code_ec_03);
                break;
            default:
                status = context.getString(R.string.reg_confirm_by_code_ec_xx);
                break;
        }
        return status;
    }
}
