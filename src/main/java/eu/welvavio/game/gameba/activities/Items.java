package eu.welvavio.game.gameba.activities;

/**
 * One entry of the sliding menu: the menu id it runs, its title and its icon.
 */
public class Items {
	public int id;
	public String title;
	public int icon;

	public Items(int id, String title, int icon) {
		this.id = id;
		this.title = title;
		this.icon = icon;
	}
}
