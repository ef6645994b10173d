/*
 * Resolves a business object name from the "tid", "DUNS" and optional "VERSION" data handler
 * options by looking up a dotted key in a tab-separated cross-reference file. The file path is
 * read from the "NameHandlerFile" option on the first call. The parsed table is static, so every
 * instance shares it, and it is reloaded whenever the file's modification time is newer than the
 * time of the last load. Rows with four columns produce three-part keys and all other rows are
 * parsed as three columns producing two-part keys. Every failure reaches the caller as a
 * MalformedDataException.
 */
package com.valredor.DataHandlers.edi;

import com.valredor.DataHandlers.Exceptions.MalformedDataException;
import com.valredor.DataHandlers.NameHandler;
import com.valredor.connectors.utils.ConnectorUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.StringTokenizer;

public class EdiNameHandler  extends NameHandler
{
    /**
     * Stays null until the first getBOName call. Once set, the path is never read from the options
     * again.
     */
    static File dbFile = null;
    /**
     * Starts at zero, so the first reload check loads the table for any readable file with a
     * positive modification time.
     */
    static long lastModifiedTime;
    /**
     * Maps lookup keys to business object names. It also serves as the lock for both reloading and
     * lookups.
     */
    static HashMap lookupTable = new HashMap();
    
    /**
     * Attempt to match a (transaction ID, DUNS #) tuple to a business object.
     * @param doc This parameter not used.
     * @param fName The name of the input data file.  Ignored by this Name handler.
     */
    public String getBOName(java.io.Reader doc, String fName) throws MalformedDataException
    {
        try
        {
            // The existence and readability check runs only on this first call. If the file is
            // later removed, File.lastModified returns 0, so the table already loaded stays in
            // use.
            if (null == dbFile) // Initialization (this is done only once).
            {
                String lookupFile = super.dh.getOption("NameHandlerFile");
                
                //Abort if file does not exist
                dbFile = new File(lookupFile);
                if (!dbFile.exists() || !dbFile.isFile() || !dbFile.canRead())
                {
                    throw new Exception("EdiNameHandler:: The lookup file '" +
                            lookupFile + "' doesn't exist!" +
                            "  name lookup will fail!");
                }           
            }   

            //Check if file is to be reloaded
            synchronized (lookupTable)
            {
                // Clearing and refilling happen under the same lock that guards lookups, so a
                // lookup never sees a partly loaded table.
                if (dbFile.lastModified() > lastModifiedTime)
                {
                    super.dh.traceWrite("EdiNameHandler::getBOName(): X-ref file is modified" +
                            "..Reading again", 3);
                    populateLookupTable(dbFile);
                    // The time is recorded only after a successful load. If populateLookupTable
                    // throws, the next call tries the load again.
                    lastModifiedTime = dbFile.lastModified();
                }
            }

            String accessKey = null;
            
            String tid = super.dh.getOption("tid");             
            String duns = super.dh.getOption("DUNS");
            String version = super.dh.getOption("VERSION");

            // Without a VERSION option the lookup key is "tid.duns",
            // with one it is "tid.version.duns".
            String dunstvalue = null;
            
            // A null or blank VERSION gives a two-part key. For example, tid "850" and DUNS "123"
            // give "850.123", and with VERSION "4010" they give "850.4010.123".
            if (null ==version || ( version !=null && (version.trim() =="" || version.trim().equals(""))) )
            {
            	dunstvalue = tid + "." + duns;
            }                      
            else
            {
            	dunstvalue = tid + "."
	            + version + "."
	            + duns;
            }
       
            accessKey = dunstvalue;


            Object val = null;
            synchronized (lookupTable)
            {
                val = lookupTable.get(accessKey);
            }

            if (null != val)
            {
                return val.toString();
            }

            // A missing key is an error rather than a null result. The catch below wraps it.
            throw new Exception(ConnectorUtil.NEWLINE + 
                "EdiNameHandler::getBOName(): Can not determine " +
                "BOName from X-ref table using combined key [" + accessKey + "]" +
                "  (transactionID.DUNS#(.Version))." + ConnectorUtil.NEWLINE + 
                "Check the X-ref file '" + dbFile.getAbsolutePath() + "'." +
                ConnectorUtil.NEWLINE + 
                "You can update file " +
                "without shutting down the connctor, contents will be " +
                "refreshed automatically");
        }
        catch (Exception x)
        {
            // Only the message text of the original exception is kept, so missing-file, parse and
            // lookup failures all reach the caller in this single form.
            throw new MalformedDataException(x.toString());
        }
    }
    
    private void populateLookupTable(File xrefFile) throws Exception
    {
        // The table is cleared first, so keys whose rows were removed from the file stop resolving
        // after a reload.
        lookupTable.clear();
        BufferedReader in = new BufferedReader
            (new FileReader(xrefFile));
        int lineNum = 0;
        String row = null;
        
        // lineNum counts every physical line, including comments and blanks, so the number in an
        // error message matches the file.
        while ((row = in.readLine()) != null)
        {
            ++lineNum;
            if (row.startsWith("#") || row.trim().equals(""))
                continue;

            //Parse line
            String delim = "\t";   
            int numColumns = 0;
            StringTokenizer st = new StringTokenizer(row, delim);
            String boPrefix = null;
            String dun = null;
            Object[] r = null;
            String keyStr = null;
            String boNameStr = null;

            // This loop only counts the columns. StringTokenizer skips empty tokens, so two
            // adjacent tabs count as one separator.
            while (st.hasMoreTokens())
            {
                st.nextToken(delim);
                numColumns++;
            }   
      
            // The first three columns join into the versioned key form. For example, the row
            // "850\t4010\t123\tPO_BO" stores "850.4010.123" -> "PO_BO".
            if (numColumns == 4)
            {
            	   r = ConnectorUtil.scanf("%s\t%s\t%s\t%s", row);
            	   keyStr = r[0].toString() + "."
            	              + r[1].toString() + "."                            
                              + r[2].toString();
            	   boNameStr = r[3].toString();
            }
            else
            {
                // Any row that does not have exactly four columns goes through the three-column
                // parse. A result missing any of the three parts aborts the whole load.
                r = ConnectorUtil.scanf("%s\t%s\t%s", row);

                // If unable to split into 3 parts, then abort
                if ((null == r) || (r.length != 3) || (null == r[0]) || (null == r[1]) || (null == r[2]))
                {
                    throw new Exception("EdiNameHandler:: " +
                            xrefFile.getAbsolutePath() + " : couldn't parse line " + 
                            lineNum + ConnectorUtil.NEWLINE + 
                            "Make sure it is in the format of 'boprefix,dun#,boname' ");
                }
                boPrefix = r[0].toString();
                dun = r[1].toString();    
                keyStr = boPrefix + "." + dun;
                boNameStr = r[2].toString();    
            }

            super.dh.traceWrite("EdiNameHandler::populateLookupTable() : read  " + 
                ConnectorUtil.NEWLINE +
                "\tkey [" + keyStr + "], value [" + boNameStr + "]", 5);
            
            // A key that appears on more than one row keeps the business object name from the last
            // row.
            lookupTable.put(keyStr, boNameStr);
        }

        in.close();
    }
    
    public static void main(String[] argv)
    {
        try
        {
            EdiNameHandler ndh = new EdiNameHandler();
            String s = "X12";
            System.out.println("lookup 'X12.850' --> " + ndh.getBOName(null, s));
        }
        catch (Exception x)
        {
            x.printStackTrace();
        }
    }
}
