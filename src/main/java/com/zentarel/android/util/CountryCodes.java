package com.zentarel.android.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Country of a mobile country code (MCC): its lower-case ISO 3166 alpha-2 code and its calling
 * code.
 */
public final class CountryCodes {

	/** Each entry: three digits of MCC, two letters of country code, then the calling code. */
	private static final String TABLE = "202gr30 204nl31 206be32 208fr33 212mc377 213ad376 214es34 216hu36 "
			+ "218ba387 219hr385 220rs381 222it39 226ro40 228ch41 230cz420 231sk421 232at43 234gb44 235gb44 "
			+ "238dk45 240se46 242no47 244fi358 246lt370 247lv371 248ee372 250ru7 255ua380 257by375 259md373 "
			+ "260pl48 262de49 266gi350 268pt351 270lu352 272ie353 274is354 276al355 278mt356 280cy357 282ge995 "
			+ "283am374 284bg359 286tr90 288fo298 290gl299 292sm378 293si386 294mk389 295li423 297me382 302ca1 "
			+ "308pm508 310us1 311us1 312us1 313us1 314us1 315us1 316us1 330pr1 334mx52 338jm1 340gp590 342bb1 "
			+ "344ag1 346ky1 348vg1 350bm1 352gd1 354ms1 356kn1 358lc1 360vc1 362cw599 363aw297 364bs1 365ai1 "
			+ "366dm1 368cu53 370do1 372ht509 374tt1 376tc1 400az994 401kz7 402bt975 404in91 405in91 410pk92 "
			+ "412af93 413lk94 414mm95 415lb961 416jo962 417sy963 418iq964 419kw965 420sa966 421ye967 422om968 "
			+ "424ae971 425il972 426bh973 427qa974 428mn976 429np977 430ae971 431ae971 432ir98 434uz998 436tj992 "
			+ "437kg996 438tm993 440jp81 441jp81 450kr82 452vn84 454hk852 455mo853 456kh855 457la856 460cn86 "
			+ "466tw886 467kp850 470bd880 472mv960 502my60 505au61 510id62 514tl670 515ph63 520th66 525sg65 "
			+ "528bn673 530nz64 537pg675 539to676 540sb677 541vu678 542fj679 544as1 545ki686 546nc687 547pf689 "
			+ "548ck682 549ws685 550fm691 551mh692 552pw680 602eg20 603dz213 604ma212 605tn216 606ly218 607gm220 "
			+ "608sn221 609mr222 610ml223 611gn224 612ci225 613bf226 614ne227 615tg228 616bj229 617mu230 618lr231 "
			+ "619sl232 620gh233 621ng234 622td235 623cf236 624cm237 625cv238 626st239 627gq240 628ga241 629cg242 "
			+ "630cd243 631ao244 632gw245 633sc248 634sd249 635rw250 636et251 637so252 638dj253 639ke254 640tz255 "
			+ "641ug256 642bi257 643mz258 645zm260 646mg261 647re262 648zw263 649na264 650mw265 651ls266 652bw267 "
			+ "653sz268 654km269 655za27 657er291 659ss211 702bz501 704gt502 706sv503 708hn504 710ni505 712cr506 "
			+ "714pa507 716pe51 722ar54 724br55 730cl56 732co57 734ve58 736bo591 738gy592 740ec593 744py595 "
			+ "746sr597 748uy598 750fk500";

	/**
	 * Both maps are keyed by the MCC as an Integer. If an MCC repeated in TABLE, its last entry
	 * would win.
	 */
	private static final Map countries = new HashMap();
	private static final Map callingCodes = new HashMap();

	static {
		// Entries are split on single spaces. A double or trailing space would give an empty
		// entry, and substring(0, 3) would then throw during class initialization.
		String[] entries = TABLE.split(" ");
		for (int i = 0; i < entries.length; i++) {
			// The country code is always the two characters at 3..5, and the calling code is the
			// rest, one to three digits. "262de49" gives 262, "de", "49"; "250ru7" gives 250,
			// "ru", "7".
			Integer mcc = Integer.valueOf(entries[i].substring(0, 3));
			countries.put(mcc, entries[i].substring(3, 5));
			callingCodes.put(mcc, entries[i].substring(5));
		}
	}

	/**
	 * The country code, such as "de" for 262; null for an MCC of no country.
	 */
	public static String countryForMcc(int mcc) {
		// No entry gives null. This includes MCC 0, which NetworkOperatorInfo reports when no
		// operator is known.
		return (String) countries.get(Integer.valueOf(mcc));
	}

	/**
	 * The same as countryForMcc(int).
	 */
	public static String getCountryIso(int mcc) {
		return countryForMcc(mcc);
	}

	/**
	 * The calling code without "+", such as "49" for 262; null for an MCC of no country.
	 */
	public static String getCallingCode(int mcc) {
		return (String) callingCodes.get(Integer.valueOf(mcc));
	}
}
