/*
 * Base for TAP query workers: builds a TapQuery for the ADQL against the default TAP service at
 * the base URL. If that construction throws, the stack trace is printed and tapQuery stays null.
 */
package vodb.db.tap;

import java.io.IOException;
import java.net.URL;

import javax.swing.JLabel;

import uk.ac.starlink.vo.TapQuery;
import uk.ac.starlink.vo.TapServices;

import vodb.gui.query.QueryWorker;

public abstract class TapQueryWorker extends QueryWorker
{
    protected TapQuery tapQuery;
    
    public TapQueryWorker(URL baseUrl, String dataSetName, String adql, JLabel queryInfoLabel)
    {
        super(adql, dataSetName, queryInfoLabel);
        
        /* Create a new TAP query for the ADQL. */
        try {
            tapQuery = new TapQuery(TapServices.createDefaultTapService(baseUrl), adql, null, null, -1, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
