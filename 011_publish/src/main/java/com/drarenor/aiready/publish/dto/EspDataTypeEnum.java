/*
 * Maps data type names to constants that each carry a lower-case string value, and parse turns
 * free text back into a constant.
 */
package com.drarenor.aiready.publish.dto;

/**
 * ESP数据类型
 */
public enum EspDataTypeEnum {

    espArray("array"),espObject("object"),espNone(""),espString("string"), espNumeric("numeric"), espDate("date"), espBoolean("boolean"), espDatetime("datetime"), espTime("time");

    private final String value;

	EspDataTypeEnum(String v) {
        value = v;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the carried value rather than the constant name, so espNumeric prints as numeric.
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * 根据字符串判定 返回EspDataType，无法识别时返回espString
     */
    public static EspDataTypeEnum parse(String v) {
        // Each check calls equalsIgnoreCase on the constant's own value, so a null v fails every
        // check and yields espString, and "Numeric" yields espNumeric.
        if (EspDataTypeEnum.espArray.getValue().equalsIgnoreCase(v)) {
            return EspDataTypeEnum.espArray;
        }
        if (EspDataTypeEnum.espObject.getValue().equalsIgnoreCase(v)) {
            return EspDataTypeEnum.espObject;
        }
        if (EspDataTypeEnum.espString.getValue().equalsIgnoreCase(v)) {
            return EspDataTypeEnum.espString;
        }
        if (EspDataTypeEnum.espNumeric.getValue().equalsIgnoreCase(v)) {
            return EspDataTypeEnum.espNumeric;
        }
        if (EspDataTypeEnum.espDate.getValue().equalsIgnoreCase(v)) {
            return EspDataTypeEnum.espDate;
        }

        if (EspDataTypeEnum.espBoolean.getValue().equalsIgnoreCase(v)) {
            return EspDataTypeEnum.espBoolean;
        }

        if (EspDataTypeEnum.espDatetime.getValue().equalsIgnoreCase(v)) {
            return EspDataTypeEnum.espDatetime;
        }
        if (EspDataTypeEnum.espTime.getValue().equalsIgnoreCase(v)) {
            return EspDataTypeEnum.espTime;
        }
        // No branch tests espNone, so an empty string or any unknown text also ends here as
        // espString rather than espNone.
        return EspDataTypeEnum.espString;
    }
}
