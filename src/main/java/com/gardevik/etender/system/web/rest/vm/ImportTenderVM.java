/*
 * Holds an import password, set to empty rather than null.
 */
package com.gardevik.etender.system.web.rest.vm;

public class ImportTenderVM {
    public String password;

    public ImportTenderVM() {
        password="";
    }
}
