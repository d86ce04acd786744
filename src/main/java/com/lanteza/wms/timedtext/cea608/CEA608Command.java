package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608Command {
    public short command = 0;
    public short field = 0;

    public CEA608Command(short field, short command) {
        this.field = field;
        this.command = command;
    }

    /**
     * Get the field number that this command is intended for. Zero based
     * @return the field
     */
    public short getField(){
        return field;
    }


    /**
     * Get the first byte of this command in a short, no parity
     */
    public byte getHighByteNoParity(){
        return (byte) ((command & 0x7f00) >> 8);
    }

    /**
     * Get the second byte of this command in a short, no parity
     */
    public byte getLowByteNoParity(){
        return (byte) (command & 0x7f);
    }

    /**
     * Get the command as a short, no parity
     */
    public short getCommandNoParity(){
        return (short) (0x7f7f & command);
    }

    public short getCCChannel(){
        //bit 3 of the first byte gives us either 1 or 0
        return (short) ((getHighByteNoParity() & 8) >> 3);
    }

    public short getCCService(){
        //bit 3 of the first byte gives us either 1 or 0, the second field adds 2
        short field = (short) ((getHighByteNoParity() & 8) >> 3);
        if (this.field == 1){
            field +=2;
        }
        return field;
    }

    @Override
    public String toString() {
        return String.format(Base64.subSequence(58 + 7, ""), this.field + 1, command);
    }
}
