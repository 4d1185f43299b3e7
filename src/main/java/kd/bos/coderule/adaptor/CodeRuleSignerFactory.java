/*
 * Reads the system property on every call, so changing it switches the signer for the next call.
 */
package kd.bos.coderule.adaptor;

import kd.bos.coderule.api.CodeRuleInfo;

public class CodeRuleSignerFactory {

	/** 系统属性 coderule.signer.usedb（默认 true）选择以最大号表计数的签发器 */
	public static CodeRuleSigner newInstance(CodeRuleInfo codeRuleInfo) {
		if (Boolean.parseBoolean(System.getProperty("coderule.signer.usedb", "true"))) {
			return new TableCodeRuleSigner();
		}
		return new MemoryCodeRuleSigner();
	}
}
