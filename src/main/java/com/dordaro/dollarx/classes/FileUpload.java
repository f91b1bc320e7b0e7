/*
 * Holds a transfer id and a File together as one mutable value; the getters and setters read and
 * write the fields directly, with no checks.
 */
package com.dordaro.dollarx.classes;

import java.io.File;

public class FileUpload {
    private int idTransferencia;
    private File file;

    public FileUpload(int idTransferencia, File file) {
        this.idTransferencia = idTransferencia;
        this.file = file;
    }

    public int getIdTransferencia() {
        return idTransferencia;
    }

    public void setIdTransferencia(int idTransferencia) {
        this.idTransferencia = idTransferencia;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
