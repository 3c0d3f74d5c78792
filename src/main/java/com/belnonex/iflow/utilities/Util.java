package com.belnonex.iflow.utilities;

import com.belnonex.iflow.common.exceptions.ServerOperationFailed;
import com.belnonex.iflow.model.workflow.DataItem;

import java.util.StringTokenizer;

/**
 * Small conversions shared by the server and the client model.
 */
public class Util
{
	/** The trimmed, non-empty items of a comma list; an empty array for null. */
	public static String[] convertToStringArray(String commaSeparated)
	{
		// An empty string gives an empty array too, through the tokenizer.
		if (commaSeparated == null)
			return new String[0];
		// StringTokenizer already skips empty items between commas; the trim drops blank ones too:
		// " a, ,b,," gives {"a","b"}.
		StringTokenizer st = new StringTokenizer(commaSeparated, ",");
		String[] items = new String[st.countTokens()];
		int n = 0;
		while (st.hasMoreTokens()) {
			String item = st.nextToken().trim();
			if (item.length() > 0)
				items[n++] = item;
		}
		// Copied only when blank items were dropped.
		if (n == items.length)
			return items;
		String[] result = new String[n];
		System.arraycopy(items, 0, result, 0, n);
		return result;
	}

	/**
	 * The work list data items carried by a process instance list row, or null when the row carries
	 * none (the list views leave the column NULL; the instance then reads its data items from the
	 * server). A row with work list values (optimized UDAs, which this server does not keep) fails
	 * with 10066.
	 */
	public static DataItem[] setWorkListUdaCache(String udaValues) throws ServerOperationFailed
	{
		if (udaValues == null || udaValues.length() == 0)
			return null;
		throw new ServerOperationFailed(10066, "Util.setWorkListUdaCache");
	}
}
