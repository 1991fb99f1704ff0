/*
 * One pie slice's data; the chart reads only color and count.
 */
package com.velveria.tdlink.po.view;

public class PieDetailsItem
{
	public String label;
	public int color;
	public double count;
	public double percent;
}
