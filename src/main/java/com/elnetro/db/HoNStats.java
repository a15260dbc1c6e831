/*
 * A mutable holder of fourteen stats, each a String with a getter and a setter and no parsing or
 * checks, so a value such as 412 stays text and an empty string stays distinct from null.
 */
package com.elnetro.db;

/**
 * A player's stats as read from the HoN XML stats feed; a stat the feed did not give stays null.
 */
public class HoNStats
{
	/**
	 * Field names keep their underscores in the accessors; for example, rnk_ks10 pairs with
	 * getRnk_ks10 and setRnk_ks10.
	 */
	private String acc_games;
	private String acc_wins;
	private String acc_losses;
	private String acc_mmr;
	private String rnk_level;
	private String rnk_herokills;
	private String rnk_deaths;
	private String rnk_ks10;
	private String rnk_ks15;
	private String rnk_bloodlust;
	private String rnk_doublekill;
	private String rnk_triplekill;
	private String rnk_quadkill;
	private String rnk_annihilation;

	public String getAcc_games()
	{
		return acc_games;
	}

	public void setAcc_games(String acc_games)
	{
		this.acc_games = acc_games;
	}

	public String getAcc_wins()
	{
		return acc_wins;
	}

	public void setAcc_wins(String acc_wins)
	{
		this.acc_wins = acc_wins;
	}

	public String getAcc_losses()
	{
		return acc_losses;
	}

	public void setAcc_losses(String acc_losses)
	{
		this.acc_losses = acc_losses;
	}

	public String getAcc_mmr()
	{
		return acc_mmr;
	}

	public void setAcc_mmr(String acc_mmr)
	{
		this.acc_mmr = acc_mmr;
	}

	public String getRnk_level()
	{
		return rnk_level;
	}

	public void setRnk_level(String rnk_level)
	{
		this.rnk_level = rnk_level;
	}

	public String getRnk_herokills()
	{
		return rnk_herokills;
	}

	public void setRnk_herokills(String rnk_herokills)
	{
		this.rnk_herokills = rnk_herokills;
	}

	public String getRnk_deaths()
	{
		return rnk_deaths;
	}

	public void setRnk_deaths(String rnk_deaths)
	{
		this.rnk_deaths = rnk_deaths;
	}

	public String getRnk_ks10()
	{
		return rnk_ks10;
	}

	public void setRnk_ks10(String rnk_ks10)
	{
		this.rnk_ks10 = rnk_ks10;
	}

	public String getRnk_ks15()
	{
		return rnk_ks15;
	}

	public void setRnk_ks15(String rnk_ks15)
	{
		this.rnk_ks15 = rnk_ks15;
	}

	public String getRnk_bloodlust()
	{
		return rnk_bloodlust;
	}

	public void setRnk_bloodlust(String rnk_bloodlust)
	{
		this.rnk_bloodlust = rnk_bloodlust;
	}

	public String getRnk_doublekill()
	{
		return rnk_doublekill;
	}

	public void setRnk_doublekill(String rnk_doublekill)
	{
		this.rnk_doublekill = rnk_doublekill;
	}

	public String getRnk_triplekill()
	{
		return rnk_triplekill;
	}

	public void setRnk_triplekill(String rnk_triplekill)
	{
		this.rnk_triplekill = rnk_triplekill;
	}

	public String getRnk_quadkill()
	{
		return rnk_quadkill;
	}

	public void setRnk_quadkill(String rnk_quadkill)
	{
		this.rnk_quadkill = rnk_quadkill;
	}

	public String getRnk_annihilation()
	{
		return rnk_annihilation;
	}

	public void setRnk_annihilation(String rnk_annihilation)
	{
		this.rnk_annihilation = rnk_annihilation;
	}
}
