package com.gardevik.etender.web.rest.vm;

/**
 * View Model object for importing tender information.
 */
public class ImportTenderVM {
    public String password;
    
    public ImportTenderVM(){
        // The password defaults to an empty string, so an unset password reads as "" rather than
        // null.
        password = "";
    }
}
