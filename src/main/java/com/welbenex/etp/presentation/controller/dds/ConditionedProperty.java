package com.welbenex.etp.presentation.controller.dds;

/**
 * The values of a keyword together with the conditioning they hold under, as the tokens of
 * DDSStatement.getConditioningAsIntTokens: per line 100 (AND) or 101 (OR, starts another group),
 * then indicators 0-99, each after a 103 if it must be off, or 102 and the 8 characters of a condition name.
 */
class ConditionedProperty {

	private int[] conditions;
	private Object[] values;

	ConditionedProperty(int[] conditions, Object... values) {
		this.conditions = conditions;
		this.values = values;
	}

	/**
	 * @param indicators the indicators by number, those past the end are off
	 * @param responseValue the condition name in force (the display size, *DS3 or *DS4)
	 * @return true if no conditioning or if one OR group of the conditioning holds
	 */
	boolean meetsCondition(boolean[] indicators, String responseValue) {
		// With no conditioning the property always holds.
		if (conditions == null) {
			return true;
		}
		boolean result = false;
		boolean group = true;
		boolean inGroup = false;
		for (int i = 0; i < conditions.length; i++) {
			int token = conditions[i];
			// 101 closes a group only once the group has a term, so a leading 101 or two in a row
			// change nothing.
			if (token == 101 && inGroup) {
				result |= group;
				group = true;
				inGroup = false;
			} else if (token == 103 && i + 1 < conditions.length) {
				group &= !isOn(indicators, conditions[++i]);
				inGroup = true;
			} else if (token == 102) {
				StringBuilder name = new StringBuilder();
				// The name takes up to 8 tokens, fewer if the array ends. It is trimmed and
				// compared case-insensitively.
				for (int c = 0; c < 8 && i + 1 < conditions.length; c++) {
					name.append((char) conditions[++i]);
				}
				group &= name.toString().trim().equalsIgnoreCase(responseValue);
				inGroup = true;
			} else if (token >= 0 && token < 100) {
				group &= isOn(indicators, token);
				inGroup = true;
			}
		}
		// The last group counts without a closing 101. An empty array gives true, since a group
		// starts true.
		return result || group;
	}

	private static boolean isOn(boolean[] indicators, int number) {
		// A null or short indicator array reads as off, as does a negative number.
		return indicators != null && number >= 0 && number < indicators.length && indicators[number];
	}
}
