-- The Second app's first page: it records its lifecycle in the Bootstrap app's "lifecycle".
local function record(name)
    local bootstrap = sandbox.globalSandbox:getAppSandbox('Bootstrap')
    bootstrap:put('lifecycle', (bootstrap:get('lifecycle') or '') .. name .. ' ')
end

function onCreated(context) record('created:' .. tostring(context.from)) end
function onFronted() record('fronted') end
function onIdle() record('idle') end
function onDestroy() record('destroyed') end
function interceptNavBack() return keepBack == true end
function onNavBack() record('back') return false end
