/*
 * Plain data holder for one presa record: an int idPresaInnerDb plus the text fields cnPresaNew,
 * stato, numeroPresa, diametroPresa, diramazioni, latitudine, longitudine and assignedCount. It
 * does no validation or conversion. Every field has a public getter and setter, so any of them can
 * change after construction.
 */
package it.proxima.prowebmobilityteam.app;

public class Presa
{
	/**
	 * The only numeric field. All others, coordinates included, are strings, so callers convert
	 * them when they need numbers.
	 */
	private int idPresaInnerDb;	
	private String cnPresaNew;
	private String stato;
	private String numeroPresa;
	private String diametroPresa;
	private String diramazioni;
	private String latitudine;
	private String longitudine;
	/**
	 * Left null by the eight-argument constructor.
	 */
	private String assignedCount;
	
	/**
	 * Leaves assignedCount null, so getAssignedCount returns null for objects built this way until
	 * setAssignedCount is called.
	 */
	public Presa(int idPresaInnerDb, String cnPresaNew, String stato, String numeroPresa, String diametroPresa, String diramazioni, String latitudine, String longitudine)
	{
		this.idPresaInnerDb = idPresaInnerDb;
		this.cnPresaNew = cnPresaNew;
		this.stato = stato;
		this.numeroPresa = numeroPresa;
		this.diametroPresa = diametroPresa;
		this.diramazioni = diramazioni;
		this.latitudine = latitudine;
		this.longitudine = longitudine;
	}
	
	/**
	 * Same as the eight-argument constructor but also fills assignedCount, which is kept as text
	 * like the rest.
	 */
	public Presa(int idPresaInnerDb, String cnPresaNew, String stato, String numeroPresa, String diametroPresa, String diramazioni, String latitudine, String longitudine, String assignedCount)
	{
		this.idPresaInnerDb = idPresaInnerDb;
		this.cnPresaNew = cnPresaNew;
		this.stato = stato;
		this.numeroPresa = numeroPresa;
		this.diametroPresa = diametroPresa;
		this.diramazioni = diramazioni;
		this.latitudine = latitudine;
		this.longitudine = longitudine;
		this.assignedCount = assignedCount;
	}
	
	public int getIdPresaInnerDb()
	{
		return idPresaInnerDb;
	}
	public void setIdPresaInnerDb(int idPresaInnerDb)
	{
		this.idPresaInnerDb = idPresaInnerDb;
	}
	public String getCnPresaNew()
	{
		return cnPresaNew;
	}
	public void setCnPresaNew(String cnPresaNew)
	{
		this.cnPresaNew = cnPresaNew;
	}
	public String getStato()
	{
		return stato;
	}
	public void setStato(String stato)
	{
		this.stato = stato;
	}
	public String getNumeroPresa()
	{
		return numeroPresa;
	}
	public void setNumeroPresa(String numeroPresa)
	{
		this.numeroPresa = numeroPresa;
	}
	public String getDiametroPresa()
	{
		return diametroPresa;
	}
	public void setDiametroPresa(String diametroPresa)
	{
		this.diametroPresa = diametroPresa;
	}
	public String getDiramazioni()
	{
		return diramazioni;
	}
	public void setDiramazioni(String diramazioni)
	{
		this.diramazioni = diramazioni;
	}
	public String getLatitudine()
	{
		return latitudine;
	}
	public void setLatitudine(String latitudine)
	{
		this.latitudine = latitudine;
	}
	public String getLongitudine()
	{
		return longitudine;
	}
	public void setLongitudine(String longitudine)
	{
		this.longitudine = longitudine;
	}
	/**
	 * Null unless set by the nine-argument constructor or by setAssignedCount.
	 */
	public String getAssignedCount()
	{
		return assignedCount;
	}
	public void setAssignedCount(String assignedCount)
	{
		this.assignedCount = assignedCount;
	}	
}
