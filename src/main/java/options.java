/**
 * One record of /optoins.txt (idOper:code:number:paymentText) or of
 * /optoins_op.txt (idOper:code:number:nameOper).
 */
public class options {
	/**
	 * Each String field stays null until its setter is called; setters store the value as given,
	 * with no trimming, parsing or checks.
	 */
	private String idOper;
	private String code;
	private String number;
	private String paymentText;
	private String nameOper;
	/**
	 * As an int field, reg starts at 0, which getReg() returns.
	 */
	private int reg;

	public void setIdOper(String idOper) {
		this.idOper = idOper;
	}

	public String getIdOper() {
		return idOper;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The number is kept as text, so leading zeros or a plus sign stay as given.
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setPaymentText(String paymentText) {
		this.paymentText = paymentText;
	}

	public String getPaymentText() {
		return paymentText;
	}

	public void setNameOper(String nameOper) {
		this.nameOper = nameOper;
	}

	public String getNameOper() {
		return nameOper;
	}

	public int getReg() {
		return reg;
	}
}
