/*
 * Reply to a profile change: the error code alone decides both the success flag and the localized
 * status text.
 */
package com.dranodor.core.tp.network.cmds;

import android.content.Context;

import com.dranodor.core.R;
import com.dranodor.core.network.commands.CtMessage;

public class ChangeProfileResponse extends CtMessage
{
    public String getStatus(Context context)
    {
        String status;

        switch (ErrorCode)
        {
            case 0:
                // Success uses a profile-specific message instead of the common OK text that the
                // other replies here use.
                status = context.getString(R.string.ec_change_profile_0);
                break;

            case 666:
                status = context.getString(R.string.ec_common_666);
                break;

            default:
                // Unknown codes, e.g. 3, become "3 - " plus the generic ec_common_xx text.
                status = ErrorCode + " - " + context.getString(R.string.ec_common_xx);
                break;
        }

        return status;
    }

    /**
     * Успешно профиль изменен
     */

    public boolean isSuccess()
    {
        return ErrorCode == 0;
    }

    private static final long serialVersionUID = -8870546334161827860L;


    public int ErrorCode;
}
