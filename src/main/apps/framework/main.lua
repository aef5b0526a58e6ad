-- The framework app: every app's Lua errors end here (LuaAndroidAPI.LuaError).
errors = {}

function traceException(appId, message)
    errors[#errors + 1] = appId .. ": " .. tostring(message)
    print("Lua error in " .. appId .. ": " .. tostring(message))
end
