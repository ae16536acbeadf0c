/*
 * Defines a scan request attribute with two constants holding true and false. Each reports the
 * enum itself as its category, "verticalJudgment" as its name, and its boolean as the value.
 */
package com.brarorex.ricoh.ssdk.scan.attribute;

import jp.co.velralio.ssdk.function.scan.attribute.ScanRequestAttribute;

public enum VerticalJudgement implements ScanRequestAttribute
{
	ON(true),
	OFF(false);
	
	private Boolean enabled = null;
	
    VerticalJudgement(boolean enabled)
    {
        this.enabled = enabled;
    }
    
	public Class<?> getCategory()
	{
		return VerticalJudgement.class;
	}
	
	public String getName()
	{
		return "verticalJudgment";
	}
	
	public Object getValue()
	{
		return enabled;
	}
}
