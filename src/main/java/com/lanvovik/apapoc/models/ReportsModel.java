package com.lanvovik.apapoc.models;

/**
 * A report of an observation; this version only names the type.
 */
public class ReportsModel {
}
