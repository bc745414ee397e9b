package auth.binding;

import device.challenge.method.ChallengeMethod;

/**
 * Read-only view of a method; only the type is typed, the rest are strings.
 */
public interface MethodInfo {

    public String getName();
    public String getId();
    public ChallengeMethod getMethodType();
    public String getDescription();
    public String getUrl();
}
