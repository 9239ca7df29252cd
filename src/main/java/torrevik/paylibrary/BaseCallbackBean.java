package torrevik.paylibrary;

/**
 * The wallet's answer to a payment request: the flag it returned (the encrypted result, or "fail")
 * and its status code.
 */
public class BaseCallbackBean {

    private final String flag;
    private final int status;

    private BaseCallbackBean(Builder builder) {
        this.flag = builder.flag;
        this.status = builder.status;
    }

    public String getFlag() {
        return flag;
    }

    public static class Builder {
        private String flag;
        private int status;

        public Builder setFlag(String flag) {
            this.flag = flag;
            return this;
        }

        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        public BaseCallbackBean builder() {
            return new BaseCallbackBean(this);
        }
    }
}
