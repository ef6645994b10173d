/*
 * Holds one parsed message field: its tag split into a two-character number and an optional
 * letter, an optional qualifier and IC, and the data text, which dump prints only once done is
 * set.
 */
package com.valredor.DataHandlers.swift;

public class Field
  {
   public String tag  = null;
   public String number = null;
   public String letter = null;
   public String qualifier = null;
   public String IC = null;
   public StringBuffer data  = new StringBuffer();
   /**
    * Set true only by SWIFTParser.getNextTextField after all continuation lines are appended, so
    * fields from bracket or whole-block parsing keep false and dump to an empty string.
    */
   boolean done = false;

   public String dump()
   {
     if (!done)
       return "";
     StringBuffer sb = new StringBuffer();
     sb.append("Tag: ");
     sb.append(tag);
     sb.append(";Number: ");
     sb.append(number);
     sb.append(";letter: ");
     sb.append(letter);
     sb.append(";qualifier: ");
     sb.append(qualifier);
     sb.append(";Data: ");
     sb.append(data.toString());
     return sb.toString();
   }
  }
