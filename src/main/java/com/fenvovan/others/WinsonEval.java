/*
 * Evaluates arithmetic by recursive descent. expression handles + and -, term handles * and /, and
 * factor handles numbers, brackets and unary minus, all advancing one shared pos. For example,
 * "2+3*(4-1)" gives 11.
 */
package com.fenvovan.others;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * 四则运算求值：支持 + - * / 和括号，可带小数，表达式以#结束。
 * 表达式有误时抛出异常
 */
public class WinsonEval {
	private String exp;
	private int pos;

	private WinsonEval(String exp) {
		this.exp = exp;
	}

	public static String eval(String exp) throws Exception {
		WinsonEval e = new WinsonEval(exp.replace(" ", ""));
		BigDecimal v = e.expression();
		if (e.peek() != '#')
			throw new Exception("表达式错误");
		// Trailing zeros are dropped and no exponent is printed, so "2.50*2" returns "5".
		return v.stripTrailingZeros().toPlainString();
	}

	private char peek() {
		return pos < exp.length() ? exp.charAt(pos) : '#';
	}

	// 表达式 = 项 { (+|-) 项 }
	private BigDecimal expression() throws Exception {
		BigDecimal v = term();
		while (peek() == '+' || peek() == '-') {
			if (exp.charAt(pos++) == '+')
				v = v.add(term());
			else
				v = v.subtract(term());
		}
		return v;
	}

	// 项 = 因子 { (*|/) 因子 }
	private BigDecimal term() throws Exception {
		BigDecimal v = factor();
		while (peek() == '*' || peek() == '/') {
			if (exp.charAt(pos++) == '*')
				v = v.multiply(factor());
			else
				v = v.divide(factor(), MathContext.DECIMAL64);
		}
		return v;
	}

	// 因子 = 数字 | (表达式) | -因子
	private BigDecimal factor() throws Exception {
		if (peek() == '-') {
			pos++;
			return factor().negate();
		}
		if (peek() == '(') {
			pos++;
			BigDecimal v = expression();
			if (peek() != ')')
				throw new Exception("缺少右括号");
			pos++;
			return v;
		}
		int start = pos;
		while (Character.isDigit(peek()) || peek() == '.')
			pos++;
		return new BigDecimal(exp.substring(start, pos));
	}
}
