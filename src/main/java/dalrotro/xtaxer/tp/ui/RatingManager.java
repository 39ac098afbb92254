/*
 * Maps a rating to its drawable icon id and its string description id, each through a switch over
 * 1 to 5 with a fallback resource for any other value, so both lookups accept the same range.
 */
package dalrotro.xtaxer.tp.ui;

import dalrotro.xtaxer.R;

public class RatingManager {
	/**
	 * Gets appropriate rating icon id for the specified rating
	 */
	public static int getRatingIconId(Integer rating){
		int icon = R.drawable.ic_next;
		// Switching on the Integer unboxes it, so a null rating throws NullPointerException; 0 or
		// any value outside 1..5 keeps ic_next.
		switch(rating){
			case 1:{
				icon = R.drawable.ic_rate_1;
				break;
			}
			case 2:{
				icon = R.drawable.ic_rate_2;
				break;
			}
			case 3:{
				icon = R.drawable.ic_rate_3;
				break;
			}
			case 4:{
				icon = R.drawable.ic_rate_4;
				break;
			}
			case 5:{
				icon = R.drawable.ic_rate_5;
				break;
			}
		}
		return icon;
	}

	/**
	 * Gets appropriate rating description id for the specified rate
	 */
	public static int getRatingDescriptionId(Integer rate){
		int description = R.string.txt_rate_0;
		switch(rate){
			case 1:{
				description = R.string.txt_rate_1;
				break;
			}
			case 2:{
				description = R.string.txt_rate_2;
				break;
			}
			case 3:{
				description = R.string.txt_rate_3;
				break;
			}
			case 4:{
				description = R.string.txt_rate_4;
				break;
			}
			case 5:{
				description = R.string.txt_rate_5;
				break;
			}
		}
		return description;
	}
}
