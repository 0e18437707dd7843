/*
 * Keeps on/off flags for five named commands and renders them as a text report with one "NAME: OK"
 * or "NAME: X" line per command, in a fixed order. The flags start with CBST and CRC off and the
 * other three on, and change only through the setters.
 */
package dorneza.controllers.supported_commands;

public class SupportedCommands {

    private boolean isCBSTSupported = false;
    private boolean isCPMSSupported = true;
    private boolean isCMGLSupported = true;
    private boolean isCMGFSupported = true;
    private boolean isCRCSupported = false;

    public boolean getIsCBSTSupported(){
        return isCBSTSupported;
    }

    public boolean getIsCPMSSupported(){
        return isCPMSSupported;
    }

    public boolean getIsCMGLSupported(){
        return isCMGLSupported;
    }

    public boolean getIsCMGFSupported(){
        return isCMGFSupported;
    }

    public boolean getIsCRCSupported(){ return isCRCSupported;}

    public void setIsCBSTSupported(boolean isCBSTSupported){
        this.isCBSTSupported = isCBSTSupported;
    }

    public void setIsCPMSSupported(boolean isCPMSSupported){
        this.isCPMSSupported = isCPMSSupported;
    }

    public void setIsCMGLSupported(boolean isCMGLSupported){
        this.isCMGLSupported = isCMGLSupported;
    }

    public void setIsCMGFSupported(boolean isCMGFSupported){
        this.isCMGFSupported = isCMGFSupported;
    }

    public void setIsCRCSupported(boolean isCRCSupported){
        this.isCRCSupported = isCRCSupported;
    }

    /**
     * Every line ends in a newline, so the whole report ends with one too.
     */
    private String getSingeCommandInfo(String name, boolean flag){
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        sb.append(": ");
        if(flag){
            sb.append("OK");
        }else{
            sb.append("X");
        }
        sb.append("\n");

        return sb.toString();
    }

    /**
     * With the default flags this returns "CBST: X\nCPMS: OK\nCMGL: OK\nCMGF: OK\nCRC: X\n".
     */
    public String getCommandsInfo(){
        StringBuilder sb = new StringBuilder();
        sb.append(getSingeCommandInfo("CBST",isCBSTSupported));
        sb.append(getSingeCommandInfo("CPMS",isCPMSSupported));
        sb.append(getSingeCommandInfo("CMGL",isCMGLSupported));
        sb.append(getSingeCommandInfo("CMGF",isCMGFSupported));
        sb.append(getSingeCommandInfo("CRC",isCRCSupported));
        return sb.toString();
    }
}
