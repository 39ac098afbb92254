/*
 * Reply to starting code registration, holding the ERROR code.
 */
package com.dranodor.core.network.commands;

import android.content.Context;

import com.dranodor.core.R;

public class RegisterByCodeResponse extends CtMessage {
	private static final long serialVersionUID = -6706991796555510525L;
	public int ERROR;

    /**
     * Maps the ec argument, not ERROR. Codes 0–3 each have their own resource, and other codes are
     * prefixed to the generic text, so 5 gives "5 - " plus reg_by_code_ec_xx.
     */
    public String getStatus(Context context, int ec) {
        String status;
        switch (ec) {
            case 0:
                status = context.getString(R.string.reg_by_code_ec_00);
                break;
            case 1:
                status = context.getString(R.string.reg_by_code_ec_01);
                break;
            case 2:
                status = context.getString(R.string.reg_by_code_ec_02);
                break;
            case 3:
                status = context.getString(R.string.reg_by_code_ec_03);
                break;
            default:
                status = ec + " - " + context.getString(R.string.reg_by_code_ec_xx);
                break;
        }
        return status;
    }
}
