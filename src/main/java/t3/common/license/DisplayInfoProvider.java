package t3.common.license; public interface DisplayInfoProvider { }
