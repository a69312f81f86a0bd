// Mock private-conference data: the model loads this file, and nothing reads any data from it.
