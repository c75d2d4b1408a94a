package com.norlafen.jira.jdbc.beans;

/**
 * A custom field value with the ids of the option and sub-option it comes from (null when the
 * value is not an option).
 */
public class ValueOptionBean {
	private Object value;
	private Long optionId;
	private Long subOptionId;

	public ValueOptionBean(Object value, Long optionId, Long subOptionId) {
		this.value = value;
		this.optionId = optionId;
		this.subOptionId = subOptionId;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Long getOptionId() {
		return optionId;
	}

	public void setOptionId(Long optionId) {
		this.optionId = optionId;
	}

	public Long getSubOptionId() {
		return subOptionId;
	}

	public void setSubOptionId(Long subOptionId) {
		this.subOptionId = subOptionId;
	}
}
