package unnamed;

public final class CodedException extends Exception {
    
    private int code;
    
    private Object detail;
    

    public CodedException(final int code, final Object details) {
        this.code = code;
        this.detail = details;
    }

    public final int getCode() {
        return code;
    }

    public final Object getDetail() {
        return detail;
    }
    
    public final String toString() {
        // For code 3003 only the detail text is returned, without the ISL prefix or the dash line.
        if (code == 3003) {
            return detail.toString(); 
        } else {
            StringBuffer text = new StringBuffer("ISL" + code);
        
            if (detail != null) {
                String rem = "\n- " + detail;
                // A Throwable detail is marked as a cause; any other non-null detail is printed as
                // plain text.
                if (detail instanceof Throwable) {
                    rem = "\n- (Cause: " + detail + ")";
                }
                text.append(rem);
            }
            return text.toString();
        }
    }

    public final String getMessage() {
        String msg = null;
        StringBuffer text = new StringBuffer();
        // fall back to the text of the code's group (code / 100)
        if ((msg = ErrorText.getText(code)) == null) {
            msg = ErrorText.getText(code/100);
        }
        // If neither lookup finds a text, StringBuffer appends the word null here.
        text.append(new StringBuffer().append(msg).append(" ").toString());
        
        // A Throwable whose message is null adds nothing after the base text.
        if (detail instanceof Throwable) {
            msg = ((Throwable) detail).getMessage();
        
            if (msg != null) {
                msg = "\n- " + msg;
                text.append(msg);
            }
            
        } else if (detail != null) {
            msg = "\n- " + detail.toString();
            text.append(msg);
        }

        return text.toString();
    }
    
    public static CodedException wrap(final int code,
                                      final Throwable detail) {
        // An existing CodedException comes back as is: its own code is kept, the given code is
        // ignored, and no stack trace is printed.
        if (detail instanceof CodedException) {
            return (CodedException)detail;
        }
        detail.printStackTrace();
        return new CodedException(code, detail);
    }
}
