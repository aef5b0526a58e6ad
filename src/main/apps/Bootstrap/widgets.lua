-- The widgets page: each handler records what reached it in the app's "events".
_GA.events = {}

function onCreated(context)
    picture.src = registry.getService('image'):load('app:///images/logo.png')
    heading.ontouchdown = function() record('touch down') end
    heading.ontouchmove = function() record('touch move') end
    heading.ontouchup = function() record('touch up') end
    record('created')
end

function pressed() record('pressed') end
function down() record('down') end
function up() record('up') end
function toggled() record('toggled:' .. tostring(toggle.checked)) end
function typed() record('typed:' .. tostring(name.text)) end
function focused() record('focus') end
function blurred() record('blur') end
function done() record('done') end
function tool(n) record('tool' .. n) end
