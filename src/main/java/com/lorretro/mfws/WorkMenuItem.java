/*
 * Plain holder for one work page menu entry: a drawable resource id for the icon, a display name
 * and a flag string, all set through setters with no checks.
 */
package com.lorretro.mfws;

/**
 * 工作页的菜单项：图标、名称、标识
 */
public class WorkMenuItem {

	private int itemIcon;
	private String itemName;
	private String itemFlag;

	public int getItemIcon() { return itemIcon; }
	public void setItemIcon(int itemIcon) { this.itemIcon = itemIcon; }
	public String getItemName() { return itemName; }
	public void setItemName(String itemName) { this.itemName = itemName; }
	public String getItemFlag() { return itemFlag; }
	public void setItemFlag(String itemFlag) { this.itemFlag = itemFlag; }
}
