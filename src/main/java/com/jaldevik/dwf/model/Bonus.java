/*
 * Named bonus with free-form parameters; unknown JSON fields are skipped during parsing.
 */
package com.jaldevik.dwf.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Bonus {

    public String name;
    public Map<String, Object> parameters;
}
