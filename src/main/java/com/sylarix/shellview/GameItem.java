package com.sylarix.shellview;

/**
 * One entry of the games list: a banner or an icon, with its game's name, image file and link.
 */
public class GameItem {

	public enum ItemType { BANNER, ICON }

	/**
	 * Fixed at construction. The name, image file and link stay null until set.
	 */
	private final ItemType type;
	private String gameName;
	private String imageFilename;
	private String onClickUrl;

	public GameItem(ItemType type) {
		this.type = type;
	}

	public ItemType getType() {
		return type;
	}

	public String getGameName() {
		return gameName;
	}

	public void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public String getImageFilename() {
		return imageFilename;
	}

	public void setImageFilename(String imageFilename) {
		this.imageFilename = imageFilename;
	}

	public String getOnClickUrl() {
		return onClickUrl;
	}

	public void setOnClickUrl(String onClickUrl) {
		this.onClickUrl = onClickUrl;
	}
}
