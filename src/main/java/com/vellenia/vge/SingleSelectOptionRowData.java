package com.vellenia.vge;

import java.io.Serializable;

/**
 * Class used to manage the data (name, type and date picker values) of each option available for an item
 * in a SingleSelectSectionedOptionListActivity
 */

public class SingleSelectOptionRowData implements Serializable {

    public static final int OPTION_TYPE_DEFAULT = 0;
    public static final int OPTION_TYPE_DATE_PICKER = 1;

    public String optionName;
    public int optionType = OPTION_TYPE_DEFAULT;
    public int datePickerDayOfMonth;
    /**
     * Zero-based month, as DatePicker reports it: 0 is January, 11 is December.
     */
    public int datePickerMonth;
    public int datePickerYear;
}
