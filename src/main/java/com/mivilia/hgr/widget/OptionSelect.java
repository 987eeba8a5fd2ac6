/*
 * Contract for an option whose selection can be set and whose text can be read.
 */
package com.mivilia.hgr.widget;

public interface OptionSelect {
    void setSelected(boolean selected);
    String getOptionString();
}
