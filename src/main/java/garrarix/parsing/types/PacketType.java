package garrarix.parsing.types;

import garrarix.util.IntegerUtil;

/**
 * Immutable description of one packet kind, built from the packet definitions resource by
 * PacketTypes. Every field is final and set once in the constructor.
 */
public class PacketType {

    /**
     * Constructor
     * @param payloadSize size of payload in bytes
     * @param isOperationalValue false for not display in Operational Screen
     * @param isSignedValue false for Unsigned, true for Signed
     */
    public PacketType(PacketTypes.Types valueType, int packetID, int payloadSize, boolean isOperationalValue, boolean isSignedValue)
    {
        this.valueType = valueType;
        this.packetID = packetID;
        this.payloadSize = payloadSize;
        this.isOperational = isOperationalValue;
        this.isSigned = isSignedValue;
    }

    public final PacketTypes.Types valueType;

    public final int packetID;

    public final int payloadSize;

    public final boolean isOperational;

    public final boolean isSigned;


    @Override
    public String toString() {
        // The id and size are printed in hex.
        return "PacketType: \"" + valueType + "\" (id=" + IntegerUtil.toHex(packetID) + ")" + "\n" +
                ">Size: " + IntegerUtil.toHex(payloadSize) + "\n" +
                ">IsOperational: " + isOperational + "\n" +
                ">IsSigned: " + isSigned;
    }
}
