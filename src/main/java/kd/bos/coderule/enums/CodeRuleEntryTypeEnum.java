/*
 * Maps a stored attribute type code to its constant; an unknown code, null included, gives null.
 */
package kd.bos.coderule.enums;

/**
 * 编码规则分录的属性类型
 */
public enum CodeRuleEntryTypeEnum {

	TYPE_SEQ("seq");

	private final String code;

	CodeRuleEntryTypeEnum(String code) {
		this.code = code;
	}

	public static CodeRuleEntryTypeEnum getEnums(String code) {
		for (CodeRuleEntryTypeEnum type : values()) {
			if (type.code.equals(code)) {
				return type;
			}
		}
		return null;
	}
}
