/*
 * Maps each view id name, every one starting with button, to a constant int handle. The names are
 * sorted alphabetically, but the values are not. They cover 0x7f050000 to 0x7f050013 in a
 * different order, with no gaps and no repeats.
 */
package app.mpayments.android;

/**
 * This class represents reference to the static resources.
 */
public final class Ids {
	public static final int buttonAllButtons=0x7f050006;
	public static final int buttonCheckAvailabilityAsync=0x7f05000f;
	public static final int buttonCheckAvailabilitySync=0x7f05000e;
	public static final int buttonCheckPendingTransaction=0x7f050011;
	public static final int buttonCustomContent=0x7f050005;
	public static final int buttonEmptyDialog=0x7f050001;
	public static final int buttonEmptyTitleDialog=0x7f050002;
	public static final int buttonMessageDialog=0x7f050004;
	public static final int buttonNegativeOnly=0x7f050008;
	public static final int buttonNeutralNegative=0x7f05000d;
	public static final int buttonNeutralOnly=0x7f050009;
	public static final int buttonPositiveNegative=0x7f05000b;
	public static final int buttonPositiveNeutral=0x7f05000c;
	public static final int buttonPositiveOnly=0x7f050007;
	public static final int buttonPurchase=0x7f050010;
	public static final int buttonSubscribe=0x7f050012;
	/**
	 * buttonTest holds the lowest value, 0x7f050000, and buttonUnsubscribe holds the highest,
	 * 0x7f050013.
	 */
	public static final int buttonTest=0x7f050000;
	public static final int buttonTitleMessageDialog=0x7f050003;
	public static final int buttonUnsubscribe=0x7f050013;
	public static final int buttonWebView=0x7f05000a;
}
