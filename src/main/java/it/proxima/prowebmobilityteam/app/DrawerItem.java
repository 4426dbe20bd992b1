package it.proxima.prowebmobilityteam.app;

/**
 * One entry of the drawer list or of the home grid: its title and the drawable id of its icon.
 */
public class DrawerItem {
	private String title;
	private int icon;

	public DrawerItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}
}
