package c.mpayments.android.check;

import android.content.Context;
import android.text.TextUtils;

import com.zentarel.android.util.NetworkOperatorInfo;

/**
 * Holds while the network operator's MCC and MNC are known; reads them into NetworkOperatorInfo.
 */
public class OperatorChecker implements Checker {

	private final Context context;

	public OperatorChecker(Context context) {
		this.context = context;
	}

	@Override
	public boolean isAvailable() {
		// Runs init on every check, so the flows read the MCC and MNC of the latest check. Only
		// the MNC is tested.
		NetworkOperatorInfo.init(context);
		return !TextUtils.isEmpty(NetworkOperatorInfo.getMnc());
	}
}
