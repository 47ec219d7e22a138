/*
 * Static helpers for integer bit flags: cycling a three-step state and testing bits.
 */
package de.teldatix.android.eyeguidecf.data.cache.base;

public final class FlagUtils
{
	// Moves the state bit 2 -> 4 -> 8 -> 2; sets 4 when none of them is set.
	public static Integer toggleFlagState(Integer pFlags)
	{
		int toggleFlag = 2;
		int setFlag = 4;

		// Bit 2 wins when several are set. For 6 it clears 2 and sets 4, giving 4; for 12 it gives
		// 8; for 0 it only sets 4; for 1 it gives 5.
		if((pFlags & 2) == 0)
		{
			if((pFlags & 4) != 0)
			{
				toggleFlag = 4;
				setFlag = 8;
			}
			else if((pFlags & 8) != 0)
			{
				toggleFlag = 8;
				setFlag = 2;
			}
			else
				toggleFlag = 0;
		}

		if(toggleFlag != 0)
		{
			pFlags &= ~toggleFlag;
		}

		return pFlags | setFlag;
	}
	
	public static boolean hasFlagBits(Integer pFlags, Integer pFlag)
	{
		return (pFlags & pFlag) != 0;
	}
	
}
