/*
 * Carries the fields of one mask request. Gson turns it into JSON by field name, so renaming a
 * field changes the key the server receives. terminalId has only a setter, but Gson still writes
 * it.
 */
package de.eltatra.zeiterfassung.apiv2;

/**
 * Asks the webservice for a mask; sent as encrypted JSON.
 */
public class MaskRequest {
    private int aktion;
    private int maske;
    private String kartenNummer;
    private int terminalId;

    public int getAktion() {
        return aktion;
    }

    public void setAktion(int aktion) {
        this.aktion = aktion;
    }

    public int getMaske() {
        return maske;
    }

    public void setMaske(int maske) {
        this.maske = maske;
    }

    public String getKartenNummer() {
        return kartenNummer;
    }

    public void setKartenNummer(String kartenNummer) {
        this.kartenNummer = kartenNummer;
    }

    public void setTerminalId(int terminalId) {
        this.terminalId = terminalId;
    }
}
