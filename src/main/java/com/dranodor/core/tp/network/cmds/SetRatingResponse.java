/*
 * Reply to a rating request holding only an error code, from which isSuccess and getStatus derive
 * their results.
 */
package com.dranodor.core.tp.network.cmds;

import android.content.Context;

import com.dranodor.core.R;
import com.dranodor.core.network.commands.CtMessage;

public class SetRatingResponse extends CtMessage
{

	public boolean isSuccess()
    {
        return ErrorCode == 0;
    }

    /**
     * Has the most specific codes of these replies: 1 to 4 each map to their own message, while 0
     * and 666 use the common ones.
     */
    public String getStatus(Context context)
    {
        String status;

        switch (ErrorCode)
        {
            case 0:
                status = context.getString(R.string.ec_common_ok);
                break;

            case 1:
                status = context.getString(R.string.set_rating_01);
                break;

            case 2:
                status = context.getString(R.string.set_rating_02);
                break;

            case 3:
                status = context.getString(R.string.set_rating_03);
                break;

            case 4:
                status = context.getString(R.string.set_rating_04);
                break;

            case 666:
                status = context.getString(R.string.ec_common_666);
                break;

            // Any other code, e.g. 5, is shown as "5 - " followed by the generic message.
            default:
                status = ErrorCode + " - " + context.getString(R.string.ec_common_xx);
                break;
        }

        return status;
    }
	
	private static final long	serialVersionUID	= -7927909681810890983L;

	public int ErrorCode;
}
