package com.valredor.DataHandlers;

import AppSide_Connector.JavaConnectorUtil;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.Reader;

/**
 * Parse the contents of the input stream and construct a BO name.
 * 
 * You'll probably need to implement your own version of this class in order to properly handle
 * the input it will receive.
 * 
 */
public class CustomNameHandler extends NameHandler {

	public CustomNameHandler() {
	}
	
	public String getBOName(Reader serializedData, String BOPrefix) throws MalformedDataException {
		JavaConnectorUtil.traceWrite(4, "Entering CustomNameHandler.getBOName for BOPrefix'" + BOPrefix + "\u2019.");
		JavaConnectorUtil.traceWrite(4, "Name resolution will be done using the contents of the tag after <COMMAND>");

		String name = null;
		
		try {
			int state = 0;
			LineNumberReader LnReader = new LineNumberReader(serializedData);
			
			// Marks the caller's stream so the reset after parsing rewinds it to this point,
			// letting the caller read the data again; the read-ahead limit is 1000 characters.
			serializedData.mark(1000);
			String g_recordDataString = LnReader.readLine();
			while (g_recordDataString != null) {
			    JavaConnectorUtil.traceWrite(4,
							 "Line being processed is " + g_recordDataString);
			    int startTagIndex = -1;
			    int endTagIndex = -1;
			    // Try to find the BO name in the message...This example scans each line
			    // of the message for the following XML formatted tags...
			    // <COMMAND><Lookup_Company
			    // or...
			    // <COMMAND>
			    // <Lookup_Company
			    // ...using two different indexOf() calls is the easiest way to find a name on either one or two lines.
				  // since we don't have the newline character (perhaps we should), we need to create a state engine so we can look for the second tag
					if(( startTagIndex = g_recordDataString.indexOf("<COMMAND><")) != -1) {
				      // Skips the 10 characters of "<COMMAND><", so "<COMMAND><Lookup_Company x"
				      // yields "Lookup_Company".
				      startTagIndex += 10;
				      // name is delimited by a space
				      endTagIndex = g_recordDataString.indexOf(" ", startTagIndex);
				      JavaConnectorUtil.traceWrite(4, "**** Processing Message  **** name is "+ name);
				      // If no space follows the name, endTagIndex is -1, substring throws, and the
				      // outer catch turns that into a MalformedDataException.
				      name = g_recordDataString.substring(startTagIndex, endTagIndex);
				      break; // break out of the while loop
				    // The name is on the line after <COMMAND>, between the < and a " "
				    } else if(state == 1) {
				      startTagIndex = g_recordDataString.indexOf("<"); // name starts immediately after the "<"
				      startTagIndex++;
				      // name is delimited by a space
				      endTagIndex = g_recordDataString.indexOf(" ", startTagIndex);
				      name = g_recordDataString.substring(startTagIndex, endTagIndex);
				      state = 0;
				      JavaConnectorUtil.traceWrite(4, "**** Processing Message  **** name is "+ name);
				      break; // break out of the while loop
				    } else {
				      // set the state to look for if we don't find the name on the first line
				      if(g_recordDataString.indexOf("<COMMAND>") != -1) {
				        state = 1;
				      }
				    }
				    g_recordDataString = LnReader.readLine();
				  }
				
				// Now look in the name handler config file
				String configFile = new String();
				//this will be the name passed in the config file.
				String	nameFromFile 			= new String();
				// Reaching end of input without a name lands here with name still null.
				if(name == null || name.length() == 0) {
			      throw(new MalformedDataException("Error: cannot determine the BusinessObject Name."));
			    }
				
				JavaConnectorUtil.traceWrite(4, "**** Checking for config file  ****  ");
				try
				{
					configFile = super.dh.getOption("NameHandlerConfigFile");
					
					//if config file was specified
				  if (configFile != null && configFile.length()!= 0) 
					{
				    	JavaConnectorUtil.traceWrite(4, "**** Using config file  ****  " + configFile);
				    
					    FileReader ds = new FileReader(configFile);
		        BufferedReader ps = new BufferedReader (ds);
		        String line = ps.readLine();
		        while (line != null) {
		        	JavaConnectorUtil.traceWrite(4,
						 						 "Line from file being processed is " + line);
		        	// Takes the first line that contains the name anywhere, not only as a whole
		        	// entry.
		        	if (line.indexOf(name) == -1)
		            line = ps.readLine();
		        	else
		        	{
			        	int startTagIndex = -1;
			        	int endTagIndex = -1;
			        	// Entries have the form "name;value;", so "Lookup_Company;Company;" gives
			        	// "Company".
			        	startTagIndex = line.indexOf(name+';');
	        			startTagIndex = startTagIndex +name.length()+1 ;
	        			endTagIndex = line.indexOf(";", startTagIndex);
	        			nameFromFile =  line.substring(startTagIndex, endTagIndex);
					      JavaConnectorUtil.traceWrite(4, "**** Processing Message  **** name from file is "+ nameFromFile);
					      break; // break out of the while loop
		        	}
		        }
		        ps.close();
					} 
					else 
					{
						//if no config file passed in, use the name found in the message
				    	JavaConnectorUtil.traceWrite(4, "**** Config File Not Specified ****  ");
				    }
				}
				catch(Exception e)
				{
					JavaConnectorUtil.traceWrite(4, "Error processing name handler config file:" + configFile + " Error reported: " + e.getMessage() + " Using BO name found in Message " + name);
					// Any config-file failure falls back to the name from the message.
					name = BOPrefix + '_'+ name;
					// Reused as a flag so the block below does not add the prefix a second time.
					state=1;
	      }
				
				if(state!=1)
				{
					//if no name in file, use the name found in the message
					if(nameFromFile == null || nameFromFile.length() == 0)
					{
						JavaConnectorUtil.traceWrite(4, "Not using name from file. Using  "+ name );
			      name = BOPrefix + '_'+ name;
				  }
					else
					{
						JavaConnectorUtil.traceWrite(4, "Using name from file. Using  "+ nameFromFile );
						//use name from the file
						name = BOPrefix + '_'+ nameFromFile;
					}
				}
			} catch (Exception e) {
				// Every failure above, including bad substring bounds, reaches the caller as
				// MalformedDataException.
				throw(new MalformedDataException(e.getMessage()));
			}
			try {
				serializedData.reset();
			} catch (Exception e) {
			    throw(new MalformedDataException("Error: cannot reset serialized data stream."));
			}
			return name;
	}
}
