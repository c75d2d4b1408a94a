/*
 * Extends Jira's change-history item with a numeric id and an author string, so each record
 * carries who made a field change alongside its old and new values.
 */
package com.norlafen.jira.jdbc.beans;

import com.atlassian.jira.issue.history.ChangeItemBean;

import java.sql.Timestamp;

public class ExpertChangeItemBean extends ChangeItemBean {
	private Long id;
	private String author;
	
	/**
	 * Leaves id and author null until the setters fill them in.
	 */
	public ExpertChangeItemBean() {
	}
	
	/**
	 * Passes no display strings for the old and new values.
	 */
	public ExpertChangeItemBean(Long id, String author, String fieldType, String field, String from, String to) {
		super(fieldType, field, from, to);
		this.author = author;
		this.id = id;
	}
	
	public ExpertChangeItemBean(Long id, String author, String fieldType, String field, String from, String fromString, String to, String toString) {
		super(fieldType, field, from, fromString, to, toString);
		this.author = author;
		this.id = id;
	}

	/**
	 * This is the only constructor that records the creation timestamp.
	 */
	public ExpertChangeItemBean(Long id, String author, String fieldType, String field, String from, String fromString, String to, String toString, Timestamp created) { 
		super(fieldType, field, from, fromString, to, toString, created);
		this.author = author;
		this.id = id;
	}

	public String getAuthor() {
		return this.author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Long getId() {
		return this.id;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	
}
